// Stand-in for the Tapsell video ad SDK's background reporter threads.a
// (ir.tapsell.tapsellvideosdk.threads): there is no ad server to report to, so it does nothing.
package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;

public class a {

    public static void a(Context context) {
    }
}
