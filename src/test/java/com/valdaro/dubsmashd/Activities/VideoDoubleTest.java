/*
 * Drives VideoDouble with a video copied from the test resources, then
 * DisplayResultActivityDouble, reusing await and myVideos from DisplayResultActivityTest. The
 * host's recorder writes no audio. So after the start tap the test writes a voice file to the
 * recorder's output path. The screen plays the video to its end, replaces its sound with that
 * voice, and starts the result screen. One test covers the successful dub and its named save.
 * Another covers a voice file that is empty. The last covers the save prompt shown when an unsaved
 * result screen is left.
 */
package com.valdaro.dubsmashd.Activities;

import static com.valdaro.dubsmashd.Activities.DisplayResultActivityTest.await;
import static com.valdaro.dubsmashd.Activities.DisplayResultActivityTest.myVideos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Dubbing my voice over a video from the gallery: the voice recorded while the video plays
 * replaces the video's sound, and the named result is saved to my videos as a dub. The host's
 * recorder writes nothing, so the test puts a voice recording where it was told to write.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDoubleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getResourceAsStream returns null for a missing resource, which Files.copy rejects with
     * NullPointerException. REPLACE_EXISTING lets this overwrite a file the screen or recorder has
     * already created.
     */
    private File copy(String resource, File to) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** The screen as the home screen opens it with a video picked from the gallery, its surface made. */
    private VideoDouble dubbing(File picked) {
        // Every source reports 2000 ms, so the picked video has a length to play through to its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDouble.class)
                .putExtra("video", picked.getPath());
        VideoDouble screen = Robolectric.buildActivity(VideoDouble.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
        // The fake holder never creates a surface by itself. Calling surfaceCreated on each
        // callback is what sets up playback and the recorder.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        return screen;
    }

    @Test
    public void myVoiceReplacesTheVideosSoundAndIsSavedAsADub() throws Exception {
        File picked = copy("/media/clip.mp4", tmp.newFile("picked.mp4"));
        VideoDouble screen = dubbing(picked);

        // The recorder is a private field of the screen, read by reflection.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "recorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        File voice = new File(Environment.getExternalStorageDirectory(), "DubShow/temp/recorderResult.mp4");
        assertEquals(voice.getPath(), recorder.getOutputPath());

        screen.findViewById(R.id.ivStart).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Written only after recording has started, at the path the recorder was given.
        copy("/media/tone.m4a", voice);
        // the video plays to its end
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(DisplayResultActivityDouble.class.getName(), result.getComponent().getClassName());
        File dub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow/DubShow.mp4");
        assertEquals(dub.getPath(), result.getStringExtra("vl"));
        assertEquals(picked.getPath(), result.getStringExtra("video"));
        // Until the user names it, the result carries the default name "DubShow".
        assertEquals("DubShow", result.getStringExtra("soundName"));
        assertTrue(result.getBooleanExtra("isResult", false));
        assertTrue(result.getBooleanExtra("isDouble", false));
        assertTrue(screen.isFinishing());
        List<Track> tracks = MovieCreator.build(dub.getPath()).getTracks();
        assertEquals(2, tracks.size());
        assertEquals("vide", tracks.get(0).getHandler());
        assertEquals("soun", tracks.get(1).getHandler());
        // the voice, shifted by the few milliseconds the recorder took to start
        int voiceSamples = MovieCreator.build(voice.getPath()).getTracks().get(0).getSamples().size();
        // The sample counts may differ by at most 2: a 100-sample voice passes with 98 to 102
        // samples in the dub's sound track.
        assertTrue(Math.abs(tracks.get(1).getSamples().size() - voiceSamples) <= 2);

        // saved under the name the user gives it
        DisplayResultActivityDouble shown = Robolectric.buildActivity(DisplayResultActivityDouble.class, result)
                .setup().get();
        shown.findViewById(R.id.rlSave).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etVoiceName)).setText("my dub");
        ShadowDialog.getLatestDialog().findViewById(R.id.bOkay).performClick();
        // savedFlag turns true once the save has finished.
        await(() -> shown.savedFlag);
        List<VideoInfo> videos = myVideos();
        assertEquals(1, videos.size());
        assertEquals("my dub", videos.get(0).getSoundName());
        // The saved copy gets a file name starting with "DubShow_", not the fixed result name.
        assertTrue(new File(videos.get(0).getVideoUri()).getName().startsWith("DubShow_"));
        DubShowApp.database.open();
        // The saved URI is also recorded through the dub-specific check reportExistsDouble.
        assertTrue(DubShowApp.database.reportExistsDouble(videos.get(0).getVideoUri()));
        DubShowApp.database.close();
    }

    @Test
    public void aDubWithNoVoiceRecordedFailsAndTheScreenTakesAnotherTap() throws Exception {
        VideoDouble screen = dubbing(copy("/media/clip.mp4", tmp.newFile("picked.mp4")));
        screen.findViewById(R.id.ivStart).performClick();
        // the recorder made its file but wrote nothing: the video plays to its end and the dub fails
        new File(Environment.getExternalStorageDirectory(), "DubShow/temp/recorderResult.mp4").createNewFile();
        // An empty voice file makes the dub fail, and the screen shows its error toast.
        await(() -> "خطا در دوبله کلیپ، لطفا مجددا امتحان کنید!".equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.ivStart).performClick();
        // After the failure the start button works again, and the screen stays open instead of
        // finishing.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leavingAnUnsavedDubAsksItsNameAndSavesItUnderIt() throws Exception {
        File dub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow/DubShow.mp4");
        dub.getParentFile().mkdirs();
        copy("/media/clip.mp4", dub);
        // The result screen is built directly with the extras VideoDouble passes, using "-3" as
        // both ids.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), DisplayResultActivityDouble.class)
                .putExtra("vl", dub.getPath()).putExtra("sid", "-3").putExtra("soundId", "-3")
                .putExtra("soundName", "DubShow").putExtra("isResult", true).putExtra("isDouble", true);
        DisplayResultActivityDouble shown = Robolectric.buildActivity(DisplayResultActivityDouble.class, result)
                .setup().get();

        // Leaving an unsaved result asks first. After okay, the name dialog opens once its work
        // has run, so this waits for a dialog holding etVoiceName.
        shown.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.bOkay).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etVoiceName) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etVoiceName)).setText("my dub");
        ShadowDialog.getLatestDialog().findViewById(R.id.bOkay).performClick();
        // The screen finishes only after the dub is saved under the given name.
        await(shown::isFinishing);
        assertEquals("my dub", myVideos().get(0).getSoundName());
    }
}
