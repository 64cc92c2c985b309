package com.valdaro.ringdroid.kk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.Activities.DisplayResultActivity;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/**
 * Dubbing over a sound: the recorder is set up from the sound's length with the front camera,
 * and when it stops the clip it wrote is joined with the sound and shown on the result screen.
 * The host has a camera and recorder that write nothing, so the test puts a recorded clip where
 * the recorder was told to write.
 */
@RunWith(RobolectricTestRunner.class)
public class KitKatMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("dubshow.server", "http://127.0.0.1:" + BackendServer.start(0) + "/DubShow/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    /** A phone with a back camera (0) and a front camera (1), each with a high-quality profile. */
    public static void cameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
                    .createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 6000000, 30, 640, 480, 3, 96000, 44100, 2));
        }
    }

    @Before
    public void phone() {
        cameras();
        // a fresh process: no shared player left over from earlier tests
        ReflectionHelpers.setStaticField(MyMPManager.class, "mMediaPlayer", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // a player used before it has a sound reports an error, as on a phone
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private File copy(String resource, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void aRecordingOverASoundIsJoinedWithItAndShown() throws Exception {
        File sound = copy("/media/tone.m4a", tmp.newFile("7.m4a"));
        // as a sound row starts it
        Intent row = new Intent(RuntimeEnvironment.getApplication(), KitKatMain.class)
                .putExtra("sid", sound.getPath()).putExtra("soundId", "7").putExtra("soundName", "hello")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KitKatMain screen = Robolectric.buildActivity(KitKatMain.class, row).setup().get();
        FrameLayout preview = (FrameLayout) screen.findViewById(R.id.videoview);
        await(() -> preview.getChildCount() == 1);

        // the preview surface comes up and the recorder is prepared on it
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        File temp = new File(Environment.getExternalStorageDirectory(), "DubShow/temp");
        assertTrue(new File(temp, "ts.m4a").exists());
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(new File(temp, "ginger.mp4").getPath(), shadow.getOutputPath());
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
        assertEquals(4000000, shadow.getVideoEncodingBitRate());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera
        int soundMs = shadow.getMaxDuration() - 100;
        assertTrue("sound length " + soundMs, soundMs >= 450 && soundMs <= 600);

        screen.findViewById(R.id.ivStart).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // the camera wrote its clip, and the recorder reaches the sound's length
        copy("/media/clip.mp4", new File(temp, "ginger.mp4"));
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(DisplayResultActivity.class.getName(), result.getComponent().getClassName());
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow/DubShow.mp4");
        assertEquals(video.getPath(), result.getStringExtra("vl"));
        assertEquals(sound.getPath(), result.getStringExtra("sid"));
        assertEquals("7", result.getStringExtra("soundId"));
        assertEquals("hello", result.getStringExtra("soundName"));
        assertTrue(result.getBooleanExtra("isResult", false));
        assertTrue(result.getBooleanExtra("fc", false));
        assertFalse(result.getBooleanExtra("ms", true));
        assertTrue(screen.isFinishing());

        // the clip's picture with the sound's audio last
        List<Track> tracks = MovieCreator.build(video.getPath()).getTracks();
        Movie tone = MovieCreator.build(sound.getPath());
        assertEquals("vide", tracks.get(0).getHandler());
        Track dub = tracks.get(tracks.size() - 1);
        assertEquals("soun", dub.getHandler());
        int toneSamples = tone.getTracks().get(0).getSamples().size();
        // the sound, less the few samples that make up for the recorder's start
        assertTrue(dub.getSamples().size() > toneSamples / 2 && dub.getSamples().size() <= toneSamples);
    }
}
