package com.valdaro.dubsmashd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** Tests of the app against the stand-in backend: it runs on loopback for the class, and the app's server address points at it. */
public abstract class OnStandInBackend {

    /** The stand-in's port, for a test that restarts it on other data. */
    protected static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = BackendServer.start(0);
        System.setProperty("dubshow.server", "http://127.0.0.1:" + port + "/DubShow/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    /** Runs the main looper while the app's background tasks work, until done is true (20 s at most). */
    protected static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }
}
