/*
 * Drives the ad flow against the local backend. serveVideo copies the backend's data into a
 * temporary folder, edits its ad settings to announce a video served from a chosen media file, and
 * restarts the backend on that copy at the same port. MainActivity then starts SaveVideoService,
 * and run drives the service until it stops itself. The tests check the "DubsmashD" preferences,
 * the downloaded file, and the offer and exit dialogs. The @After method restarts the backend on
 * its default data so later tests see the unchanged settings.
 */
package com.valdaro.dubsmashd.ServiceReveiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaro.dubsmashd.Activities.DisplayResultActivityBI;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.Start;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.backend.BackendServer;

/**
 * A video the server announces in GetAd is downloaded in the background by SaveVideoService
 * and offered on the home screen's next resume; a banner it announces shows in the exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveVideoServiceTest extends OnStandInBackend {

    /**
     * Holds each test's edited copy of the data, and JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultData() throws Exception {
        // The backend restarts on the same port because the server address set for the class
        // already names that port.
        BackendServer.start(port);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
    }

    /** The stand-in with its data, whose ad settings announce a video served from the given media file. */
    private void serveVideo(String file) throws Exception {
        // Files.walk visits a folder before its contents, so each folder is created before files
        // are copied into it. The root is skipped because the target folder already exists.
        Path data = tmp.newFolder("data").toPath();
        Path given = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(given)) {
            for (Path f : files.collect(Collectors.toList()))
                if (!f.equals(given)) Files.copy(f, data.resolve(given.relativize(f).toString()));
        }
        List<String> ad = Files.readAllLines(data.resolve("ad.properties"), StandardCharsets.UTF_8);
        // Only exact lines are rewritten: "has_Video=false" becomes true and any "video_file="
        // line points at the given file. A line written with spaces would be left as it is.
        ad.replaceAll(line -> line.equals("has_Video=false") ? "has_Video=true"
                : line.startsWith("video_file=") ? "video_file=" + file : line);
        Files.write(data.resolve("ad.properties"), ad, StandardCharsets.UTF_8);
        // The backend serves this edited copy on the port the class already uses.
        BackendServer.start(port, data);
    }

    /** Runs the service with the intent MainActivity started it with, until it stops itself. */
    private static void run(Intent intent) throws Exception {
        ServiceController<SaveVideoService> service =
                Robolectric.buildService(SaveVideoService.class, intent).create().startCommand(0, 1);
        // The flag must be up once the start command is handled and down after the service is
        // destroyed, so the checks bracket the whole run.
        assertTrue(MainActivity.downloadInProgress);
        // The service's background work ends when it calls stopSelf, so that is what the test
        // polls for.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(MainActivity.downloadInProgress);
    }

    @Test
    public void theAnnouncedVideoIsDownloadedAndOfferedOnTheNextResume() throws Exception {
        serveVideo("video_blue.mp4");
        // setup() creates, starts and resumes the activity, and the activity then starts the
        // service. The intent is only captured here, so the test runs the service itself.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> shadowOf(home.get()).peekNextStartedService() != null);
        Intent start = shadowOf(home.get()).getNextStartedService();
        assertEquals(SaveVideoService.class.getName(), start.getComponent().getClassName());
        // The announced name is stored before any download happens.
        assertEquals("promo.mp4", prefs().getString("videoName", ""));

        run(start);
        // The service saves under DubShow/AdVideo with the name's dot dropped, so "promo.mp4" is
        // stored as "promomp4".
        File downloaded = new File(Environment.getExternalStorageDirectory(), "DubShow/AdVideo/promomp4");
        assertTrue(prefs().getBoolean("videoDownloaded", false));
        assertEquals(downloaded.getPath(), prefs().getString("videoURI", ""));
        byte[] video = Files.readAllBytes(Paths.get("stubs/server/data/media/video_blue.mp4"));
        assertArrayEquals(video, Files.readAllBytes(downloaded.toPath()));

        // The offer is made on resume, so pausing and resuming the same activity brings it up.
        home.pause().resume();
        Dialog offer = ShadowDialog.getLatestDialog();
        // Only the opening of the message text is compared.
        assertTrue(((TextView) offer.findViewById(R.id.tvMessage)).getText().toString().startsWith("یک ویدیو برای شما"));
        offer.findViewById(R.id.bOkay).performClick();
        await(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Intent shown = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DisplayResultActivityBI.class.getName(), shown.getComponent().getClassName());
        // Accepting the offer copies the video to DubShow/promo.mp4 in the public Movies folder
        // and removes the AdVideo file. The result screen gets the copy's path as "vl".
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow/promo.mp4");
        assertEquals(copy.getPath(), shown.getStringExtra("vl"));
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        assertFalse(downloaded.exists());
        // The click must reach the backend as a VideoClick request with the video's id, and
        // records() lists the requests the backend received.
        await(() -> BackendServer.records().contains("VideoClick video_id=1"));
    }

    @Test
    public void aDownloadUnder10000BytesIsNotOffered() throws Exception {
        // An image file is served as the video, so the download comes out under 10000 bytes.
        serveVideo("icon_gold.png");
        // The preferences are set as MainActivity would leave them, since here the service is
        // started without the activity.
        prefs().edit().putBoolean("hasVideo", true).putString("videoID", "1").putString("videoName", "promo.mp4")
                .putBoolean("videoRejected", false).putBoolean("videoDownloaded", false).commit();
        run(new Intent(RuntimeEnvironment.getApplication(), SaveVideoService.class));
        // The default of true means a missing key fails the check. The short download must be
        // marked not downloaded and leave no path.
        assertFalse(prefs().getBoolean("videoDownloaded", true));
        assertEquals("", prefs().getString("videoURI", ""));
    }

    @Test
    public void onAFirstStartTheExitDialogShowsTheAnnouncedBanner() throws Exception {
        // A first start on the default data, where pressing back opens the exit dialog.
        Start.launch().onBackPressed();
        ImageView banner = ShadowDialog.getLatestDialog().findViewById(R.id.ivBanner);
        // The banner is fetched in the background, so its drawable shows up only later.
        await(() -> banner.getDrawable() != null);
        assertTrue(banner.isShown());
        // The file saved at bannerURI must match the backend's banner byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/media/banner_a.jpg")),
                Files.readAllBytes(Paths.get(prefs().getString("bannerURI", ""))));
    }
}
