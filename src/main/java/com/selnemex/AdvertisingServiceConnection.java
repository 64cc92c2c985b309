/*
 * Passes a bound service's binder from the connection callback to a waiting thread through a
 * blocking queue.
 */
package com.selnemex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A {@link ServiceConnection} that stores the connected binder in a single-slot queue.
 */
final class AdvertisingServiceConnection implements ServiceConnection {

    boolean connected = false;
    /**
     * With capacity one, a second put blocks until a consumer takes the first binder.
     */
    final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);

    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // put waits while the slot is full; if interrupted, the binder is dropped silently.
            this.binderQueue.put(service);
        } catch (InterruptedException localInterruptedException) {
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
    }
}
