/*
 * Checks the "my sounds" screen against sounds planted the way the app stores them: `keep` copies
 * an audio file onto the card and inserts its database row, and `open` starts the screen and waits
 * for rows to appear. The first test checks that only the "mine" category is listed, that play
 * works and that tapping the row hands the sound to the dubbing screen. The second test checks
 * that deleting removes both the file and the row. Each test calls `keep` before `open`, because
 * the screen reads the database when it starts.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/** My sounds (drawer item 0): the user's own sounds, as SetTagActivity and EffectActivity keep them. */
@RunWith(RobolectricTestRunner.class)
public class MySoundsActivityTest {

    /**
     * Relative path, resolved against the test's working directory; both tests copy this one file
     * under different names.
     */
    private static final Path TONE = Paths.get("stubs/server/data/media/tone440.m4a");

    /** A copy of sound on the card with its row, as the app stores one; returns the file. */
    static File keep(String name, String category, Path sound) throws Exception {
        // The file goes to DubShow/<name>.m4a on the external storage, and its path is what the
        // row stores as the uri.
        File file = new File(Environment.getExternalStorageDirectory(), "DubShow/" + name + ".m4a");
        file.getParentFile().mkdirs();
        // `Files.copy` without options throws when the target already exists, so a given name can
        // be kept only once per test.
        Files.copy(sound, file.toPath());
        SoundInfo info = new SoundInfo();
        // This id is what the dubbing intent later carries as "soundId", checked as "-1" below.
        info.setId("-1");
        info.setName(name);
        info.setLikes("0");
        info.setCategory(category);
        info.setUri(file.getPath());
        // The database is opened around the single insert and closed again, the same pattern the
        // delete test uses to read its count.
        DubShowApp.database.open();
        DubShowApp.database.insertSound(info);
        DubShowApp.database.close();
        return file;
    }

    /** The screen as the home screen's drawer item 0 starts it, once its list is shown. */
    private static MySoundsActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySoundsActivity.class);
        MySoundsActivity mySounds = Robolectric.buildActivity(MySoundsActivity.class, intent).setup().get();
        // Waits at most 100 rounds of 50 ms, about five seconds. Each round advances the main
        // looper and also sleeps in real time so work off the main thread can post back. It
        // returns even if the list is still empty and leaves the failure to the assertions.
        for (int i = 0; i < 100 && mySounds.list.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return mySounds;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOnlyMySoundsPlaysOneAndOpensItForDubbing() throws Exception {
        File mine = keep("صدای من", "mine", TONE);
        keep("سلام رفیق", "فیلم", TONE);
        // Every data source reports a 2000 ms duration and no preparation delay, so the play click
        // can reach the playing state at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MySoundsActivity mySounds = open();
        // Two sounds are on the card, but only the one in category "mine" is counted.
        assertEquals(1, mySounds.adapter.getCount());
        View row = mySounds.list.getChildAt(0);
        assertEquals("صدای من", text(row, R.id.tvCategory));
        // The empty-list hint is hidden once there is a row.
        assertEquals(View.GONE, mySounds.hint.getVisibility());

        row.findViewById(R.id.ivPlay).performClick();
        assertTrue(mySounds.mediaPlayer.isPlaying());
        assertEquals("توقف", text(row, R.id.tvStatus));

        // A tap on the row body, rather than the play button, starts the dubbing screen. Its
        // extras pass the file path, the "ms" flag and the row's id and name.
        row.findViewById(R.id.rlItem).performClick();
        Intent dub = shadowOf(mySounds).getNextStartedActivity();
        assertEquals(KitKatMain.class.getName(), dub.getComponent().getClassName());
        assertEquals(mine.getPath(), dub.getStringExtra("sid"));
        assertTrue(dub.getBooleanExtra("ms", false));
        assertEquals("-1", dub.getStringExtra("soundId"));
        assertEquals("صدای من", dub.getStringExtra("soundName"));
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() throws Exception {
        File mine = keep("صدای من", "mine", TONE);
        MySoundsActivity mySounds = open();
        mySounds.list.getChildAt(0).findViewById(R.id.ivMore).performClick();
        // The confirm dialog's okay button does the delete; without it nothing is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.bOkay).performClick();
        // Lets the posted delete work and the toast run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("حذف شد!", ShadowToast.getTextOfLatestToast());
        assertFalse(mine.exists());
        assertEquals(0, mySounds.adapter.getCount());
        DubShowApp.database.open();
        // The count for category "mine" drops to zero, so the database row went as well as the
        // file.
        assertEquals(0, DubShowApp.database.getCountMySound("mine"));
        DubShowApp.database.close();
    }
}
