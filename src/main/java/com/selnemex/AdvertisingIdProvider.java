/*
 * Reads the advertising ID and the limit-tracking flag by binding to the advertising ID service,
 * waiting up to ten seconds for its binder and making two raw binder transactions: code 1 returns
 * the ID string, and code 2, sent with an extra int, returns the flag. The binder is taken from
 * the connection's binderQueue. The service is unbound in a finally block whether the calls
 * succeed or throw.
 */
package com.selnemex;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising ID from Google Play services' advertising ID service. Blocks: not for the main thread.
 */
final class AdvertisingIdProvider {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    static AdvertisingInfo fetchInfo(Context context) throws Exception {
        // Service connection callbacks arrive on the main thread, so blocking that thread on the
        // queue would only end in the ten-second timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A failed bind leaves nothing to unbind, so it throws before the try.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising ID service not available");
        }
        try {
            // poll gives null if no binder arrives within ten seconds.
            IBinder binder = (IBinder) connection.binderQueue.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Advertising ID service did not connect");
            }
            Parcel reply = call(binder, 1, false);
            String id = reply.readString();
            reply.recycle();
            reply = call(binder, 2, true);
            boolean limitTracking = reply.readInt() != 0;
            reply.recycle();
            return new AdvertisingInfo(id, limitTracking);
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Writes the interface token, optionally the int 1, and transacts synchronously. readException
     * rethrows any exception the service wrote before results are read. The caller owns the
     * returned reply and must recycle it.
     */
    private static Parcel call(IBinder binder, int code, boolean withArgument) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (withArgument) {
            data.writeInt(1);
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        data.recycle();
        return reply;
    }
}
