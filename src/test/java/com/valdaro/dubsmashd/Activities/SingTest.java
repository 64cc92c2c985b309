/*
 * Follows the karaoke path through real activities. Each screen is built from the intent the
 * previous one started: home's Sing item, ClipsActivity, ClipsItemsActivity, the ClipMainKitkat
 * recorder, then DisplayResultActivityClips. The await helper, which ClipsActivity needs for its
 * server load, is inherited from OnStandInBackend. The host has no camera, so the test registers
 * one front camera and a high-quality profile with the shadows and fires the surface callbacks by
 * hand. It also writes a video-only MP4 where the recorder was told to write and raises the
 * max-duration event itself. Finally it checks that the merged result has video plus sound and
 * that saving stores it among the database's videos.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.ClipMainKitkat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Sing (karaoke): bottom bar "Sing" → the stand-in's clip categories → a category's songs → the
 * recorder with the song's lyrics → the result screen → saved to my videos. The host has no camera
 * frames: the shadow camera opens, the recorder is set up, and the test puts a short video where the
 * recorder writes and says when its time is up.
 */
@RunWith(RobolectricTestRunner.class)
public class SingTest extends OnStandInBackend {

    @Test
    public void aSongIsRecordedWithItsLyricsAndSaved() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.llSing).performClick();
        // Home starts the clips screen for a result, so that is the queue the intent is read from.
        Intent toClips = shadowOf(home).getNextStartedActivityForResult().intent;
        // Clearing the application's started-activity list means later getNextStartedActivity
        // calls return only intents started after this point.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        ClipsActivity clips = Robolectric.buildActivity(ClipsActivity.class, toClips).setup().get();
        // The clips screen loads its categories from the server in the background. The server has
        // two, and hasItems turns true once they are in.
        await(() -> clips.hasItems && clips.singAdapter.getItemCount() == 2);
        // A RecyclerView makes no child views until it is measured and laid out. Without these two
        // calls, findViewHolderForAdapterPosition(0) returns null.
        clips.singView.measure(1000, 1000);
        clips.singView.layout(0, 0, 1000, 1000);
        clips.singView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toItems = shadowOf(clips).getNextStartedActivity();
        // The first category's name travels in the "cat" extra.
        assertEquals("پاپ", toItems.getStringExtra("cat"));

        ClipsItemsActivity items = Robolectric.buildActivity(ClipsItemsActivity.class, toItems).setup().get();
        assertEquals(2, items.adapter.getCount());
        // The row is built straight from the adapter, as the test never lays out the songs list.
        View song = items.adapter.getView(0, null, items.list);
        assertEquals("آواز صبح", ((TextView) song.findViewById(R.id.tvCategory)).getText().toString());
        song.findViewById(R.id.rlItem).performClick();
        // Tapping a song downloads it before the recorder is started, so this waits for the
        // download to finish.
        await(() -> shadowOf(items).peekNextStartedActivity() != null);
        Intent toRecorder = shadowOf(items).getNextStartedActivity();
        assertEquals(ClipMainKitkat.class.getName(), toRecorder.getComponent().getClassName());
        assertEquals("101", toRecorder.getStringExtra("soundId"));
        // "sid" holds the path of the downloaded song, which must be more than 10000 bytes.
        assertTrue(new File(toRecorder.getStringExtra("sid")).length() > 10000);

        // One front camera, its high-quality profile, and the sound's length for the player.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registered as camera id 0, the only camera the shadow reports.
        ShadowCamera.addCameraInfo(0, front);
        // The profile describes 320×240 video at 30 frames per second and 1,000,000 bit/s, with
        // one 44100 Hz audio channel at 64000 bit/s.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 320, 240, 3, 64000, 44100, 1));
        String temp = Environment.getExternalStorageDirectory() + "/DubShow/temp/";
        // Only this path gets media info: 1000 ms long, with no preparation delay, so the player
        // can prepare the song the recorder copies to ts.m4a.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp + "ts.m4a"), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ClipMainKitkat recorder = Robolectric.buildActivity(ClipMainKitkat.class, toRecorder).setup().get();
        assertEquals("صبح آمد\nخورشید تابید", ((TextView) recorder.findViewById(R.id.tvLyrics)).getText().toString());
        FrameLayout preview = recorder.findViewById(R.id.videoview);
        // The preview SurfaceView is added after setup, so this waits until the frame holds it.
        await(() -> preview.getChildCount() == 1);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder never creates a surface by itself. Calling surfaceCreated on each
        // registered callback is what sets up the camera and the recorder checked below.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        // The recorder is a private field, so it is read by reflection.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");
        assertEquals(temp + "ginger.mp4", shadowOf(mediaRecorder).getOutputPath());
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadowOf(mediaRecorder).getVideoSource());

        // The song heard first: playing it records nothing, and a recording then starts it from its start.
        recorder.findViewById(R.id.play).performClick();
        // The first play tap only plays the song, and the recorder stays out of the recording
        // state.
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A second tap on play comes before the start tap, and the player's position after start
        // must then be 0.
        recorder.findViewById(R.id.play).performClick();
        recorder.findViewById(R.id.ivStart).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((MediaPlayer) ReflectionHelpers.getField(recorder, "mPlayer")).getCurrentPosition());
        // What the camera would have recorded: video only.
        Movie recorded = MovieCreator.build("stubs/server/data/media/video_blue.mp4");
        // The MP4 handler type tells tracks apart: "vide" for video, "soun" for sound. Keeping
        // only "vide" matches a camera file without audio.
        recorded.getTracks().removeIf(t -> !t.getHandler().equals("vide"));
        try (FileOutputStream out = new FileOutputStream(temp + "ginger.mp4")) {
            new DefaultMp4Builder().build(recorded).writeContainer(out.getChannel());
        }
        // The shadow recorder never reaches its limit on its own. Calling its info listener with
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED is what ends the take and starts the merge.
        shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        await(() -> shadowOf(recorder).peekNextStartedActivity() != null);
        Intent toResult = shadowOf(recorder).getNextStartedActivity();
        assertEquals(DisplayResultActivityClips.class.getName(), toResult.getComponent().getClassName());
        Bundle result = toResult.getExtras();
        String video = result.getString("vl");
        // The merged clip is written to Movies/DubShow/DubShow.mp4 in public storage.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow/DubShow.mp4").getPath(), video);
        List<Track> tracks = MovieCreator.build(video).getTracks();
        // The merge adds the song as the second track, after the recorded video.
        assertEquals(2, tracks.size());
        assertEquals("soun", tracks.get(1).getHandler());
        assertEquals("101", result.getString("soundId"));
        assertEquals("آواز صبح", result.getString("soundName"));
        assertEquals("صبح آمد\nخورشید تابید", result.getString("text"));
        assertTrue(result.getBoolean("isResult"));
        // "isResult" and "fc" must both be true for the result screen.
        assertTrue(result.getBoolean("fc"));
        assertTrue(recorder.isFinishing());

        DisplayResultActivityClips shown = Robolectric.buildActivity(DisplayResultActivityClips.class, toResult).setup().get();
        // Saving runs in the background, so the database is polled until one video row exists.
        shown.findViewById(R.id.rlSave).performClick();
        DubShowApp.database.open();
        await(() -> DubShowApp.database.getVideos().size() == 1);
        String saved = DubShowApp.database.getVideos().get(0).getVideoUri();
        // The saved URI is also recorded through the clip-specific check reportExistsClip.
        assertTrue(DubShowApp.database.reportExistsClip(saved));
        DubShowApp.database.close();
        // Equal lengths show the saved file is a copy of the merged result.
        assertEquals(new File(video).length(), new File(saved).length());
    }
}
