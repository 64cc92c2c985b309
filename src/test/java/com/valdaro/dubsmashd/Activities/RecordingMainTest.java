/*
 * Runs a plain recording end to end. It builds the recording screen with the extras the home
 * screen's record button sends, and brings its camera preview surface to life by hand. It checks
 * how the media recorder is set up, then records and stops with a real clip placed at the output
 * path. Then it checks that the effects screen receives the full recording plus a video-only and
 * an audio-only split of it. Finally it builds that effects screen from the same intent and checks
 * that saving with no effect stores the recording unchanged as a my-videos entry.
 */
package com.valdaro.dubsmashd.Activities;

import static com.valdaro.dubsmashd.Activities.DisplayResultActivityTest.await;
import static com.valdaro.dubsmashd.Activities.DisplayResultActivityTest.myVideos;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMainTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Recording a plain video: the camera and microphone recorder is set up, the stopped recording is
 * split into picture and voice for the effects screen, and that screen saves it to my videos. The host's recorder writes
 * nothing, so the test puts a recording where it was told to write.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<Track> tracks(String path) throws Exception {
        return MovieCreator.build(path).getTracks();
    }

    @Test
    public void aStoppedRecordingIsSplitForTheEffects() throws Exception {
        // Camera setup shared with the KitKatMain tests, done before the screen is built.
        KitKatMainTest.cameras();
        // a phone's storage path, without the host's dashes that the split result would cut
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        // as the home screen's record button starts it
        Intent record = new Intent(RuntimeEnvironment.getApplication(), RecordingMain.class)
                .putExtra("justRecord", true).putExtra("time", 5000.0);
        // "time" is passed as a double, and "justRecord" marks the plain-recording path.
        RecordingMain screen = Robolectric.buildActivity(RecordingMain.class, record).setup().get();
        FrameLayout preview = (FrameLayout) screen.findViewById(R.id.videoview);
        // The preview surface is added asynchronously, so the test waits for exactly one child.
        await(() -> preview.getChildCount() == 1);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The shadow surface is never created by itself. Calling each `surfaceCreated` callback is
        // what lets the screen prepare its recorder, and the recorder checks below depend on it.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());

        // The recorder is private, so it is read by field name.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "mediaRecorder"));
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        // The recorder is capped at 60000 ms, which is 60 seconds and independent of the 5000
        // passed as "time".
        assertEquals(60000, recorder.getMaxDuration());
        // The output path set on the recorder is where the test must place the clip, in
        // Movies/DubShow.
        File recording = new File(recorder.getOutputPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow"),
                recording.getParentFile());

        screen.findViewById(R.id.ivStart).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The clip is written between start and stop, so at stop time the screen finds a real MP4
        // to split.
        try (InputStream in = getClass().getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        screen.findViewById(R.id.ivStart).performClick(); // stop
        // Splitting runs off the main thread; the test waits until a next screen is queued.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent effects = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordingResultActivity.class.getName(), effects.getComponent().getClassName());
        assertEquals(recording.getPath(), effects.getStringExtra("videoWithAudioPath"));
        File temp = new File(tmp.getRoot(), "DubShow/temp");
        // Both parts land in DubShow/temp under the external storage set above, with fixed names.
        assertEquals(new File(temp, "vem.mp4").getPath(), effects.getStringExtra("videoPath"));
        assertEquals(new File(temp, "aem.m4a").getPath(), effects.getStringExtra("audioPath"));
        // Each part keeps exactly one track. The handler types "vide" and "soun" are MP4's markers
        // for picture and sound.
        assertEquals(1, tracks(effects.getStringExtra("videoPath")).size());
        assertEquals("vide", tracks(effects.getStringExtra("videoPath")).get(0).getHandler());
        assertEquals(1, tracks(effects.getStringExtra("audioPath")).size());
        assertEquals("soun", tracks(effects.getStringExtra("audioPath")).get(0).getHandler());
        assertTrue(screen.isFinishing());

        // the effects screen saves the recording to my videos
        RecordingResultActivity result = Robolectric.buildActivity(RecordingResultActivity.class, effects)
                .setup().get();
        RecyclerView list = (RecyclerView) result.findViewById(R.id.rvEffects);
        // Seven effects must be listed before save is pressed.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        result.findViewById(R.id.rlSave).performClick();
        await(() -> myVideos().size() == 1);
        VideoInfo saved = myVideos().get(0);
        assertEquals("rcrd", saved.getSoundName());
        // A plain recording is saved under the name "rcrd" with sound id -4, which tells it apart
        // from dubbed videos.
        assertEquals(-4, saved.getSoundId());
        assertTrue(new File(saved.getVideoUri()).getName().startsWith("rcrd_"));
        // With no effect chosen, the saved file is a byte-for-byte copy of the recording.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(Paths.get(saved.getVideoUri())));
    }
}
