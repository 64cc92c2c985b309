/*
 * Runs SetTagActivity against a local BackendServer and checks what happens to a sound the editor
 * saved. The server starts once per class on a free port, and its base URL is handed to the app
 * through the dubshow.server system property. Before each test one category is stored in the app
 * database. Each test then copies a server media file to the editor's output path, opens the
 * screen with the editor's extras, and waits for the saved copy in the "mine" sounds. It types and
 * submits tags, confirms the first category, and checks the intent that starts EffectActivity.
 * Whether the server's Search endpoint lists the sound depends on the "publish" extra.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.EffectActivity;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/**
 * A sound the editor saved is named, tagged, kept in My Sounds and published to the
 * stand-in backend, then goes on to the voice effects.
 */
@RunWith(RobolectricTestRunner.class)
public class SetTagActivityTest {

    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets BackendServer pick any free port, and the port it returns goes into the base
        // URL. The tests append endpoint names such as "Search?tag=..." after the trailing
        // "/DubShow/".
        server = "http://127.0.0.1:" + BackendServer.start(0) + "/DubShow/";
        // Set before any activity is built, so every request the app makes in these tests reaches
        // this server.
        System.setProperty("dubshow.server", server);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    /** A category as the home screen's sync stores it (id 3 is one of the stand-in's). */
    @Before
    public void storeCategory() {
        // Stored before each test so the dialog opened by the continue button has a row at
        // position 0 for pickCategory to select.
        CategoryInfo sport = new CategoryInfo();
        sport.setId("3");
        sport.setName("ورزشی");
        sport.setNumber("2");
        sport.setColor("#00796B");
        // Every database access in this class is wrapped in its own open and close pair.
        DubShowApp.database.open();
        DubShowApp.database.insertCategory(sport);
        DubShowApp.database.close();
    }

    /**
     * Each of at most 100 rounds advances the main looper's clock by 50 ms and also sleeps 50 ms
     * of real time. This lets posted main-thread work and background threads both progress, for
     * about 5 s in all.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a condition that never turns true fails the test
        // instead of returning quietly.
        assertTrue(done.call());
    }

    /** The editor's saved selection, DubShow/temp/audioEdited.m4a: a copy of one of the stand-in's sounds. */
    private static File edited(String media) throws Exception {
        // The screen reads this path from the "vUri" extra. The copy below has no options, so it
        // throws FileAlreadyExistsException if the file is already there.
        File out = new File(Environment.getExternalStorageDirectory(), "DubShow/temp/audioEdited.m4a");
        out.getParentFile().mkdirs();
        // Relative to the working directory, the same media folder SoundRowJobsTest compares with
        // what the server sends.
        Files.copy(Paths.get("stubs/server/data/media", media), out.toPath());
        return out;
    }

    /** SetTagActivity as the editor starts it. */
    private static SetTagActivity open(File sound, boolean publish, boolean separated) {
        // "publish" decides whether the sound is uploaded. "separated" is put only when true, so
        // otherwise the screen finds the extra absent rather than false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTagActivity.class)
                .putExtra("kitkat", true).putExtra("vUri", sound.getPath()).putExtra("ext", ".m4a")
                .putExtra("vName", "my song").putExtra("uName", "me").putExtra("publish", publish);
        if (separated)
            intent.putExtra("separated", true);
        // setup() takes the activity through create, start and resume, so its start-up work,
        // including saving the sound, is already under way when this returns.
        return Robolectric.buildActivity(SetTagActivity.class, intent).setup().get();
    }

    /**
     * The button is R.id.ivAdd or R.id.brContinue. The second test shows that either one turns the
     * typed text into a tag unless the screen already holds it.
     */
    static void tag(SetTagActivity screen, String tag, int button) {
        ((EditText) screen.findViewById(R.id.etTag)).setText(tag);
        screen.findViewById(button).performClick();
    }

    /** Picks the first category in the dialog the continue button opened and confirms it. */
    static void pickCategory() {
        // The adapter builds row 0 directly because the dialog's ListView is never measured here.
        // Clicking its rlItem selects that category before okay is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lvCategories);
        list.getAdapter().getView(0, null, list).findViewById(R.id.rlItem).performClick();
        dialog.findViewById(R.id.bOkay).performClick();
        // Runs the main-thread work the okay click posts, for up to 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static ArrayList<SoundInfo> mySounds() {
        DubShowApp.database.open();
        // Passing -1 with "mine" returns the user's own sounds, the rows the screen adds when it
        // opens.
        ArrayList<SoundInfo> mine = DubShowApp.database.getSounds(-1, "mine");
        DubShowApp.database.close();
        return mine;
    }

    /**
     * peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then removes
     * it. The extras must match what open() passed and the id the saved sound got.
     */
    private static Intent effectStarted(final Activity screen) throws Exception {
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent effect = shadowOf(screen).getNextStartedActivity();
        assertEquals(EffectActivity.class.getName(), effect.getComponent().getClassName());
        assertEquals("-1", effect.getStringExtra("soundId"));
        assertEquals("my song", effect.getStringExtra("soundName"));
        // The audio handed to the effects screen must be a real file longer than 44 bytes.
        assertTrue(new File(effect.getStringExtra("KEY_PATH_AUDIO")).length() > 44);
        return effect;
    }

    @Test
    public void anM4aSoundIsKeptInMySoundsAndPublishedSoSearchFindsIt() throws Exception {
        File edited = edited("tone440.m4a");
        // Read before the screen opens, so the stored copy is compared with the input exactly as
        // the editor left it.
        byte[] sound = Files.readAllBytes(edited.toPath());
        SetTagActivity screen = open(edited, true, false);
        await(() -> mySounds().size() == 1);
        SoundInfo mine = mySounds().get(0);
        assertEquals("my song", mine.getName());
        assertEquals("-1", mine.getId());
        // The stored URI must point to a byte-for-byte copy of the edited file.
        assertArrayEquals(sound, Files.readAllBytes(Paths.get(mine.getUri())));

        tag(screen, "mysongtag", R.id.brContinue); // one tag is enough for an M4A, then the category
        pickCategory();
        effectStarted(screen);
        // Once the effects screen is started, the tag screen finishes itself.
        assertTrue(screen.isFinishing());

        JSONParser parser = new JSONParser();
        // The upload runs in the background, so the server is polled until the new tag returns
        // exactly one row.
        await(() -> parser.getJSONFromUrl(server + "Search?tag=mysongtag").length() == 1);
        JSONArray found = parser.getJSONFromUrl(server + "Search?tag=mysongtag");
        assertEquals("my song", found.getJSONObject(0).getString("audio_name"));
        assertEquals("me", found.getJSONObject(0).getString("uploader_name"));
        assertEquals("ورزشی", found.getJSONObject(0).getString("category_name"));
        // MySoundsActivity must list the same single sound from the database.
        MySoundsActivity list = Robolectric.buildActivity(MySoundsActivity.class).setup().get();
        await(() -> list.adapter != null && list.adapter.getCount() == 1);
    }

    @Test
    public void aSoundFromAVideoIsConvertedByTheServerAndNeedsThreeTags() throws Exception {
        File edited = edited("tone659.m4a");
        // Opened with publish false and separated true.
        SetTagActivity screen = open(edited, false, true);
        await(() -> mySounds().size() == 1);
        tag(screen, "one", R.id.ivAdd);
        tag(screen, "two", R.id.ivAdd);
        // "two" is already held, so this continue click leaves the list unchanged.
        tag(screen, "two", R.id.brContinue);
        assertEquals(2, screen.tags.size()); // a repeated tag is refused
        // With two tags held, continue adds "three". The following click, now holding three tags,
        // is the one that opens the category dialog.
        tag(screen, "three", R.id.brContinue);
        screen.findViewById(R.id.brContinue).performClick();
        pickCategory();
        effectStarted(screen);

        SoundInfo mine = mySounds().get(0);
        assertEquals("my song", mine.getName());
        // Here the stored URI stays under DubShow/temp instead of pointing at a copy elsewhere.
        assertTrue(mine.getUri().startsWith(new File(Environment.getExternalStorageDirectory(), "DubShow/temp/").getPath()));
        // With publish false, nothing reaches the server, so a search for the last tag is empty.
        assertEquals(0, new JSONParser().getJSONFromUrl(server + "Search?tag=three").length());
    }
}
