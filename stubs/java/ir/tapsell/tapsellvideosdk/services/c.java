// Stand-in for the Tapsell video ad SDK's service client services.c
// (ir.tapsell.tapsellvideosdk.services): there is no ad server, so every request is answered on
// the main thread as connected (true) with no suggested ad, no coin and no bonus.
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;

import java.util.Map;

public class c {

    private static c instance;

    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public void a(Integer minAward, Context context, Map params, String action, Integer type,
                  final ServiceSimpleCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(true, null, null, null, null);
            }
        });
    }
}
