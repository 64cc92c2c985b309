/*
 * Drives the sound editor end to end under Robolectric. An editor is built from the intent a
 * screen started, and the test waits until its waveform reports it is loaded. It then drags the
 * markers with synthetic touch events, presses save, and checks both the intent the editor starts
 * next and the M4A it wrote. Every wait polls a condition while idling the main looper, so work
 * posted back from other threads gets to run. Saved lengths are measured with mp4parser and
 * compared with the fixture's AAC frame size as the unit.
 */
package com.valdaro.ringdroid.kk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.Activities.MySoundsActivity;
import com.valdaro.dubsmashd.Activities.SetTagActivity;
import com.valdaro.dubsmashd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    /**
     * Each test gets a fresh directory for its fixture copies, which is deleted once the test
     * ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the editor with the intent a caller built and waits for the sound to load. */
    private static Activity openEditor(Intent intent) throws Exception {
        // The class is resolved from the intent's component name, so the same helper opens
        // whichever editor a caller targeted: the dg one in the first test and the kk one in the
        // second. The unchecked cast is what lets it be passed to buildActivity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> editor =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so loading has already
        // begun before the wait below.
        Activity activity = Robolectric.buildActivity(editor, intent).setup().get();
        final WaveformView waveform = (WaveformView) activity.findViewById(R.id.waveform);
        // The waveform is looked up once, and the condition re-reads isInitialized on every poll,
        // so the editor is only returned once its sound is loaded.
        waitFor(new Condition() {
            public boolean met() {
                return waveform.isInitialized();
            }
        });
        return activity;
    }

    /**
     * Predicate polled by waitFor: met() is called each round and once more for the final
     * assertion.
     */
    private interface Condition {
        boolean met();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        // At most 500 rounds, each sleeping 10 ms and then running everything queued on the main
        // looper, so a condition gets roughly 5 s. The loop stops as soon as met() is true.
        for (int i = 0; i < 500 && !condition.met(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout becomes a test failure here rather than letting the test carry on with a
        // half-ready activity.
        assertTrue(condition.met());
    }

    /**
     * All three events share one timestamp, start at x 100, y 10 and end dx pixels along x. For
     * example, dx -10 releases at x 90, i.e. a 10 px drag to the left.
     */
    public static void drag(View marker, float dx) {
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    private static Intent nextStarted(final ShadowActivity shadow) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                // peek does not remove the recorded start, so polling does not lose it.
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        // get removes the start it returns, so the next call waits for a later one. Only starts
        // made with startActivityForResult are seen.
        return shadow.getNextStartedActivityForResult().intent;
    }

    private static double lengthMs(String m4a) throws Exception {
        Movie movie = MovieCreator.build(m4a);
        assertEquals(1, movie.getTracks().size());
        Track track = movie.getTracks().get(0);
        assertEquals("soun", track.getHandler());
        // Converts track units to milliseconds: a duration of 44100 at timescale 22050 gives
        // 2000.0. The checks above fail if a video track or anything other than a single sound
        // track was written.
        return track.getDuration() * 1000.0 / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void soundAddedFromAVideoInMySoundsIsTrimmedToTheMarkersAndGoesOnToSetTag() throws Exception {
        // My Sounds splits the sound off a picked video and opens the editor for it.
        MySoundsActivity mySounds = Robolectric.buildActivity(MySoundsActivity.class).setup().get();
        File video = SoundFileTest.copyFixture(tmp.getRoot(), "clip.mp4");
        // Request code 300 with RESULT_OK and the video's file URI hands the picked video to My
        // Sounds through onActivityResult.
        shadowOf(mySounds).callOnActivityResult(300, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent edit = nextStarted(shadowOf(mySounds));
        assertEquals(com.valdaro.ringdroid.dg.RingdroidEditActivity.class.getName(),
                edit.getComponent().getClassName());

        Activity editor = openEditor(edit);
        WaveformView waveform = (WaveformView) editor.findViewById(R.id.waveform);
        drag(editor.findViewById(R.id.startmarker), 5);
        drag(editor.findViewById(R.id.endmarker), -10);
        // The expected length is taken from the loaded view's own pixel-to-time conversion at 30
        // pixels.
        double chosenMs = waveform.pixelsToMillisecs(30);

        editor.findViewById(R.id.save).performClick();
        // Save shows a naming dialog, which is the latest dialog at this point.
        Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.etVoiceName)).setText("my song");
        ((EditText) names.findViewById(R.id.etUploaderName)).setText("me");
        // Confirming the names is what makes the editor start SetTag.
        names.findViewById(R.id.bOkay).performClick();

        Intent setTag = nextStarted(shadowOf(editor));
        assertEquals(SetTagActivity.class.getName(), setTag.getComponent().getClassName());
        Bundle out = setTag.getExtras();
        assertTrue(out.containsKey("kitkat"));
        assertEquals(".m4a", out.getString("ext"));
        assertEquals("my song", out.getString("vName"));
        assertEquals("me", out.getString("uName"));
        assertFalse(out.getBoolean("publish"));
        assertTrue(out.getBoolean("separated"));
        assertFalse(out.containsKey("mix"));
        assertTrue(out.getString("vUri").endsWith("DubShow/temp/audioEdited.m4a"));
        // The saved sound may differ from the chosen span by up to half of one 46.4 ms AAC frame
        // either way.
        assertEquals(chosenMs, lengthMs(out.getString("vUri")), SoundFileTest.FRAME_MS / 2);
        // After handing the sound on, the editor finishes itself.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void mixCutIsExactlyTheMixTimeRecordedInKitKatMainAndItsResultGoesBack() throws Exception {
        // The fixture is copied under a server-style name and passed by path in "sid". The extras
        // below are what the editor must carry through to KitKatMain.
        String sound = SoundFileTest.copyFixture(tmp.getRoot(), "server.m4a").getPath();
        Bundle extras = new Bundle();
        extras.putBoolean("cut", true);
        extras.putString("sid", sound);
        extras.putString("soundId", "42");
        extras.putString("soundName", "song");
        extras.putBoolean("mix", true);
        extras.putInt("whichOne", 3);
        extras.putDouble("time", 1000.0);
        extras.putBoolean("icd", true);
        extras.putBoolean("ifc", true);
        // as VideoMixItems and My Sounds open the editor for a mix slot
        Intent cut = new Intent(Intent.ACTION_EDIT, Uri.parse(sound))
                .setClass(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class)
                .putExtra("was_get_content_intent", false)
                .putExtras(extras);
        Activity editor = openEditor(cut);
        // Either marker moves the whole window, which stops at the end of the sound.
        drag(editor.findViewById(R.id.endmarker), 1000);

        editor.findViewById(R.id.save).performClick();
        // In cut mode, save starts KitKatMain directly, without a naming dialog.
        Intent record = nextStarted(shadowOf(editor));
        assertEquals(KitKatMain.class.getName(), record.getComponent().getClassName());
        Bundle out = record.getExtras();
        assertTrue(out.getString("sid").endsWith("DubShow/temp/audiotrim.m4a"));
        assertTrue(out.getBoolean("ms"));
        assertTrue(out.getBoolean("mix"));
        assertEquals("42", out.getString("soundId"));
        assertEquals("song", out.getString("soundName"));
        assertEquals(3, out.getInt("whichOne"));
        assertEquals(1000.0, out.getDouble("time"), 0);
        assertTrue(out.getBoolean("icd") && out.getBoolean("ifc"));
        // The trimmed sound keeps the requested 1000 ms, even though the marker was dragged 1000
        // pixels, within half a frame.
        assertEquals(1000.0, lengthMs(out.getString("sid")), SoundFileTest.FRAME_MS / 2);

        Intent video = new Intent().putExtra("uri", "/sdcard/Movies/DubShow/mix3.mp4");
        // Feeds the editor a result for the request it made to KitKatMain, as if that screen
        // returned the mixed video's path.
        shadowOf(editor).receiveResult(record, Activity.RESULT_OK, video);
        assertTrue(editor.isFinishing());
        // The editor passes the video path on unchanged as its own OK result.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("/sdcard/Movies/DubShow/mix3.mp4", shadowOf(editor).getResultIntent().getStringExtra("uri"));
    }

    @Test
    public void soundOfAnUnknownTypeIsRefusedByItsExtension() throws Exception {
        // An empty file whose only distinguishing feature is its .ogg extension.
        File ogg = tmp.newFile("song.ogg");
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(ogg.getPath()))).setup().get();
        waitFor(new Condition() {
            public boolean met() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // ProgressDialog extends AlertDialog, so without the second check the loading
                // dialog alone would end the wait.
                return latest instanceof AlertDialog && !(latest instanceof ProgressDialog);
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal names the file's extension at the end of its message.
        assertTrue(shadowOf(alert).getMessage().toString().endsWith(" ogg"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the button click posts run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
