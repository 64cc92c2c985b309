/*
 * Runs the effects screen on a generated one-second WAV and checks what saving leads to. In mix
 * mode the screen returns the effected M4A with the sound's extras; otherwise the sound is stored
 * under "mine" in the sounds database. Effects above id 1 play only once the "golden" preference
 * is set. The effect list is a process-wide singleton, cleared before each test so the screen
 * reloads it; tests tap its entries by id through the reversed list.
 */
package com.valdaro.voicechanger.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.Adapters.MyDatabaseAdapter;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.basseffect.WavFile;
import com.valdaro.voicechanger.voicechanger.dataMng.TotalDataManager;
import com.valdaro.voicechanger.voicechanger.object.EffectObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {

    /**
     * A 16 kHz sample rate, so the 16000 samples below make exactly one second.
     */
    private static final int RATE = 16000;

    @Before
    public void reloadEffects() {
        // the effect list is process-wide: each test loads it afresh from the asset
        TotalDataManager.getInstance().setListEffectObjects(null);
    }

    /**
     * One second of a 440 Hz tone, as CommonTasks.saveSongAsWAV leaves it.
     */
    private static String wav() throws Exception {
        short[] s = new short[RATE];
        for (int i = 0; i < s.length; i++) {
            // A 440 Hz sine with amplitude 8000, about a quarter of the 16-bit range.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        // A fixed name in the cache dir, so each start overwrites the previous file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ts.wav");
        new WavFile(s, RATE, 1).write(f.getPath());
        return f.getPath();
    }

    private static EffectActivity start(boolean mix) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)
                .putExtra("KEY_PATH_AUDIO", wav())
                .putExtra("soundId", "12")
                .putExtra("soundName", "salam");
        // Only mix mode adds the key, so otherwise the screen sees no "mix" extra at all.
        if (mix) {
            intent.putExtra("mix", true);
        }
        final EffectActivity activity = Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvEffects);
                // The screen counts as ready only once its list adapter holds all 7 effects.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 7;
            }
        });
        return activity;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 3000 rounds of idling the main looper and then sleeping 10 ms, about 30 s in all.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private static EffectObject effect(int id) {
        // Uses the id as an index into the shared list, which matches because ids equal list
        // positions.
        return TotalDataManager.getInstance().getListEffectObjects().get(id);
    }

    /**
     * Taps the effect's icon; the list shows the effects in reverse order.
     */
    private static void tap(EffectActivity activity, int id) {
        // Idling first lets pending layout bind the list's view holders before one is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvEffects);
        // Position is 6 minus id: effect 0 sits at position 6 and effect 6 at position 0.
        list.findViewHolderForAdapterPosition(6 - id).itemView.performClick();
    }

    private static void saveWith(final EffectActivity activity, int id) throws Exception {
        tap(activity, id);
        // The tap above selects the effect, and save then uses it. The wait ends only when the
        // screen finishes.
        activity.findViewById(R.id.rlSave).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * The saved sound is an M4A that the mixing code (mp4parser) opens.
     */
    private static void assertM4A(String path) throws Exception {
        Movie movie = MovieCreator.build(path);
        assertEquals(1, movie.getTracks().size());
        assertEquals("soun", movie.getTracks().get(0).getHandler());
    }

    @Test
    public void mixModeReturnsTheEffectedSoundWithItsExtras() throws Exception {
        EffectActivity activity = start(true);
        saveWith(activity, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The extras come back renamed: soundId as "id", soundName as "name", and the chosen
        // effect id as "eid".
        assertEquals("12", result.getStringExtra("id"));
        assertEquals("salam", result.getStringExtra("name"));
        assertEquals("1", result.getStringExtra("eid"));
        assertM4A(result.getStringExtra("uri"));
    }

    @Test
    public void otherwiseTheSoundIsKeptInMySounds() throws Exception {
        EffectActivity activity = start(false);
        saveWith(activity, 0);

        // The saved sound is read back from the app's database, from the sounds listed under
        // "mine".
        MyDatabaseAdapter db = new MyDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        ArrayList<SoundInfo> mine = db.getSounds("mine");
        db.close();
        assertEquals(1, mine.size());
        // The stored name starts with the passed sound name followed by an underscore.
        assertTrue(mine.get(0).getName().startsWith("salam_"));
        assertTrue(mine.get(0).getUri().contains("/DubShow/"));
        assertM4A(mine.get(0).getUri());
    }

    @Test
    public void effectsAboveOneNeedGoldenOrAnAd() throws Exception {
        EffectActivity activity = start(false);
        tap(activity, 1);
        // Effect 1 plays without any unlock.
        assertTrue(effect(1).isPlaying());

        tap(activity, 2);
        assertFalse(effect(2).isPlaying());
        // Effect 2 does not play; a dialog is shown instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // commit() writes the preference synchronously, so the next tap already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .edit().putBoolean("golden", true).commit();
        tap(activity, 2);
        assertTrue(effect(2).isPlaying());
        // leaving stops it, so its player does not call back into the next test
        activity.onBackPressed();
    }
}
