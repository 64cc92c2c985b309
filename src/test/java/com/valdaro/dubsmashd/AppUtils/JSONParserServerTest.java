/*
 * Checks that the app's server calls go to the address the base class puts in the dubshow.server
 * system property while its local backend runs on loopback. The address is read back from the
 * "DubsmashD" preferences and from JSONParser. It is then used to fetch an ad banner through
 * ShowInnerAdTask and sound files through JSONParser.DownloadSound.
 */
package com.valdaro.dubsmashd.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.Tasks.ShowInnerAdTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app's server calls, run with the address setting pointing at the stand-in backend on loopback. */
@RunWith(RobolectricTestRunner.class)
public class JSONParserServerTest extends OnStandInBackend {

    /** The address every call starts from, as the app keeps it. */
    private static String firstPart() {
        // The default is empty, so a missing setting returns "" and the equality checks fail
        // instead of throwing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .getString("firstPart", "");
    }

    @Test
    public void everyAddressFollowsTheSetting() throws Exception {
        String server = System.getProperty("dubshow.server");
        assertEquals(server, firstPart());
        assertEquals(server, new JSONParser().getFirstPart());
        final String[] banner = new String[1];
        // The one-element array lets the lambda hand the banner path out. get() blocks until the
        // background work ends. Idling the main looper afterwards lets any result callback
        // delivered through it run before banner[0] is read.
        new ShowInnerAdTask(() -> { }, output -> banner[0] = output).execute("7").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(banner[0]).length() >= 5000);
    }

    @Test
    public void aSoundFileDownloadsWhole() {
        String path = new JSONParser().DownloadSound(firstPart() + "GetAudio?audio_id=1", "hello");
        assertTrue(new File(path).length() > 10000);
        // An id the backend has no audio for must give an empty path rather than a file.
        assertEquals("", new JSONParser().DownloadSound(firstPart() + "GetAudio?audio_id=999", "none"));
    }
}
