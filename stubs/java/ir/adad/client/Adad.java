// Stand-in for the Adad ad network SDK (ir.adad.client): no ad network here, so no ad is ever
// loaded or shown and no listener is called.
package ir.adad.client;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Adad {

    private static final String TAG = "Adad";

    public static void initialize(Context context) {
        Log.d(TAG, "initialize: no ad network");
    }

    public static void disableBannerAds() {
    }

    public static void enableBannerAds() {
    }

    public static void prepareInterstitialAd(InterstitialAdListener listener) {
    }

    public static void showInterstitialAd(Activity activity) {
        Log.d(TAG, "showInterstitialAd: no ad available");
    }
}
