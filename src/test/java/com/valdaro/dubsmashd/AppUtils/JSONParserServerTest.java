package com.valdaro.dubsmashd.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valdaro.dubsmashd.Tasks.ShowInnerAdTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.backend.BackendServer;

/** The app's server calls, run with the address setting pointing at the stand-in backend on loopback. */
@RunWith(RobolectricTestRunner.class)
public class JSONParserServerTest {

    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = "http://127.0.0.1:" + BackendServer.start(0) + "/DubShow/";
        System.setProperty("dubshow.server", server);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    /** The address every call starts from, as the app keeps it. */
    private static String firstPart() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .getString("firstPart", "");
    }

    @Test
    public void everyAddressFollowsTheSetting() throws Exception {
        assertEquals(server, firstPart());
        assertEquals(server, new JSONParser().getFirstPart());
        final String[] banner = new String[1];
        new ShowInnerAdTask(() -> { }, output -> banner[0] = output).execute("7").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(banner[0]).length() >= 5000);
    }

    @Test
    public void aSoundFileDownloadsWhole() {
        String path = new JSONParser().DownloadSound(firstPart() + "GetAudio?audio_id=1", "hello");
        assertTrue(new File(path).length() > 10000);
        assertEquals("", new JSONParser().DownloadSound(firstPart() + "GetAudio?audio_id=999", "none"));
    }
}
