// Stand-in for the Tapsell video ad SDK's services.a (ir.tapsell.tapsellvideosdk.services): sets
// whether the ad activity is showing, which nothing here reads, so it does nothing.
package ir.tapsell.tapsellvideosdk.services;

import android.app.Activity;

public class a {

    public static void a(boolean isShowing, Activity activity) {
    }
}
