/*
 * Checks the home screen's strip of new videos against the backend's videos.tsv. strip() sets up a
 * fresh MainActivity, waits until its RecyclerView has an adapter, and returns the listed ids.
 * copyOfData lets a test edit the data in a temporary folder and restart the backend on it at the
 * same port. The tests cover a normal load, a load with no network and no backend, a backend with
 * fewer than ten new videos, and the chosen video kind held only in preferences. The @After method
 * restarts the backend on its default data.
 */
package com.valdaro.dubsmashd.Tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Activities.VideoClipsMainActivity;
import com.valdaro.dubsmashd.Adapters.PreviewVideosAdapter;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.OnStandInBackend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.backend.BackendServer;

/** The home screen's strip of the 10 newest videos, kept on the card for when there is no network. */
@RunWith(RobolectricTestRunner.class)
public class GetNewVideosTaskTest extends OnStandInBackend {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultData() throws Exception {
        BackendServer.start(port);
    }

    /** The ids the home strip shows, once it shows any. */
    private static List<String> strip() throws Exception {
        // Each call builds a new activity, so each call loads the strip again, either from the
        // backend or from what was kept.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.rvVideos);
        // The adapter is only there once the strip has data, so its presence marks the strip as
        // loaded.
        await(() -> strip.getAdapter() != null);
        List<String> ids = new ArrayList<>();
        for (VideoClipsObject video : ((PreviewVideosAdapter) strip.getAdapter()).getItems())
            ids.add(video.getId());
        return ids;
    }

    private static List<String> ids(int from, int to) {
        List<String> ids = new ArrayList<>();
        // Both ends are included, so ids(3, 12) gives the ten ids "3" through "12".
        for (int id = from; id <= to; id++)
            ids.add(String.valueOf(id));
        return ids;
    }

    @Test
    public void theTenNewestAreShownAndStillShownOffline() throws Exception {
        // With the default data the strip holds ids 3 to 12 in ascending order.
        assertEquals(ids(3, 12), strip()); // the first page, oldest first
        ConnectivityManager network = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the backend stopped, the same ten ids must come from what the
        // first load kept.
        shadowOf(network).setActiveNetworkInfo(null);
        BackendServer.stop();
        assertEquals(ids(3, 12), strip());
    }

    /** A copy of the stand-in's data, for a test to change. */
    private Path copyOfData() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Path given = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(given)) {
            for (Path f : files.collect(Collectors.toList()))
                if (!f.equals(given)) Files.copy(f, data.resolve(given.relativize(f).toString()));
        }
        return data;
    }

    @Test
    public void withFewerThanTenNewTheTenKeptOnTheCardAreShown() throws Exception {
        assertEquals(ids(3, 12), strip());
        Path data = copyOfData();
        List<String> videos = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("videos.tsv"), StandardCharsets.UTF_8))
            if (!line.matches("\\d+\t.*") || Integer.parseInt(line.split("\t")[0]) <= 5) videos.add(line);
        Files.write(data.resolve("videos.tsv"), videos, StandardCharsets.UTF_8);
        BackendServer.start(port, data);
        assertEquals(ids(3, 12), strip());
    }

    @Test
    public void theKindChosenForTheVideosIsKeptAfterARestart() throws Exception {
        // a server whose videos are all DubShow videos (type 0), and a user who chose only those
        Path data = copyOfData();
        List<String> videos = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("videos.tsv"), StandardCharsets.UTF_8))
            videos.add(line.matches("\\d+\t\\d\t.*") ? line.replaceFirst("\t\\d\t", "\t0\t") : line);
        Files.write(data.resolve("videos.tsv"), videos, StandardCharsets.UTF_8);
        BackendServer.start(port, data);
        RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .edit().putInt("videoMode", 0).commit();
        // Setting the static field to 2 leaves the saved videoMode of 0 as the only record of the
        // choice, as in a new process. The strip must still show ids 3 to 12.
        VideoClipsMainActivity.VIDEO_MODE = 2; // as in a new process, before the videos screen opens

        assertEquals(ids(3, 12), strip());
    }
}
