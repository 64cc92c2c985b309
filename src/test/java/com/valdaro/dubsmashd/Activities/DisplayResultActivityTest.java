/*
 * Drives DisplayResultActivity in the state the recorder leaves it. dubbed copies a test resource
 * to the fixed output path under Movies, and recorded starts the screen with that path and the
 * sound extras. await pumps the main looper until an asynchronous step reports done. The first
 * test saves, shares through the sheet's generic entry and goes back to the recorder; the second
 * leaves without saving and confirms the prompt. myVideos reads the app database directly, opening
 * and closing it around each query.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A finished dub: saved to the gallery and to my videos, shared as a video file, or recorded
 * again. The host makes no thumbnails, so the saved row has none.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayResultActivityTest {

    /**
     * Copies a classpath resource to Movies/DubShow/DubShow.mp4, replacing any earlier copy, and
     * returns that file. getResourceAsStream gives null for a missing resource, and the copy then
     * fails.
     */
    static File dubbed(String resource) throws Exception {
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow/DubShow.mp4");
        // mkdirs creates the DubShow folder on first use; its result is ignored because the folder
        // may already exist.
        video.getParentFile().mkdirs();
        try (InputStream in = DisplayResultActivityTest.class.getResourceAsStream(resource)) {
            Files.copy(in, video.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return video;
    }

    /**
     * Polls up to 200 times, each round advancing the main looper 50 ms and sleeping 20 ms so
     * other threads can progress, about 4 s of wall time at most. The final assertTrue fails the
     * test if the condition never held, and a condition that throws fails it at once.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Opens the shared database for this one read and closes it again before returning the list.
     */
    static List<VideoInfo> myVideos() {
        DubShowApp.database.open();
        List<VideoInfo> videos = DubShowApp.database.getVideos();
        DubShowApp.database.close();
        return videos;
    }

    /** Taps the entry with the given id in the share sheet that is showing. */
    static void share(int id) {
        // Idling first lets the share dialog finish showing, so its decor view already holds the
        // grid.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // find returns the first AdapterView met depth first, and its items are cast to MenuItem
        // below.
        AdapterView<?> grid = find(sheet, AdapterView.class);
        for (int i = 0; i < grid.getCount(); i++)
            if (((MenuItem) grid.getItemAtPosition(i)).getItemId() == id) {
                // The menu id is passed as the row id; share(R.id.more) clicks whichever position
                // holds that item, and an id not found ends in the AssertionError below.
                grid.performItemClick(null, i, id);
                return;
            }
        throw new AssertionError("no share entry " + id);
    }

    /**
     * Searches depth first, testing the view itself before its children, and returns null when
     * nothing in the tree is an instance of type.
     */
    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The result screen as KitKatMain opens it after a recording. */
    private static DisplayResultActivity recorded(File video) {
        // The extras the recorder sends: vl is the video path, sid the sound file, soundId and
        // soundName identify the sound, and the three boolean flags are set as shown.
        Intent recorded = new Intent(RuntimeEnvironment.getApplication(), DisplayResultActivity.class)
                .putExtra("vl", video.getPath()).putExtra("sid", "/sd/7.m4a").putExtra("soundId", "7")
                .putExtra("soundName", "hello").putExtra("isResult", true).putExtra("ms", false)
                .putExtra("fc", true);
        return Robolectric.buildActivity(DisplayResultActivity.class, recorded).setup().get();
    }

    @Test
    public void aSavedDubIsInTheGalleryAndMyVideosAndSharesAsVideo() throws Exception {
        File video = dubbed("/media/clip.mp4");
        DisplayResultActivity screen = recorded(video);

        screen.findViewById(R.id.rlSave).performClick();
        // The save completes asynchronously, so savedFlag is polled on the activity rather than
        // read once.
        await(() -> screen.savedFlag);
        List<VideoInfo> videos = myVideos();
        assertEquals(1, videos.size());
        VideoInfo saved = videos.get(0);
        assertEquals("hello", saved.getSoundName());
        File copy = new File(saved.getVideoUri());
        assertEquals(video.getParentFile(), copy.getParentFile());
        // The copy is named after the sound, followed by an 8-digit group and a 6-digit group
        // joined by underscores.
        assertTrue(copy.getName(), copy.getName().matches("hello_\\d{8}_\\d{6}\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));

        screen.findViewById(R.id.rlShare).performClick();
        // R.id.more is the generic entry, which hands the file to the system chooser.
        share(R.id.more);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The shared stream is the file URI of the original DubShow.mp4, not the copy saved to my
        // videos.
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // back: record again over the same sound
        screen.findViewById(R.id.ivback).performClick();
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(KitKatMain.class.getName(), again.getComponent().getClassName());
        assertEquals("/sd/7.m4a", again.getStringExtra("sid"));
        assertEquals("7", again.getStringExtra("soundId"));
        assertEquals("hello", again.getStringExtra("soundName"));
    }

    @Test
    public void leavingAnUnsavedDubAsksAndSavesItFirst() throws Exception {
        DisplayResultActivity screen = recorded(dubbed("/media/clip.mp4"));

        // With the dub unsaved, back is expected to keep the activity running and show a
        // confirmation dialog.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.bOkay).performClick();
        // Okay saves first and finishes afterwards, so isFinishing is polled; the single stored
        // video then shows the save happened.
        await(screen::isFinishing);
        assertEquals(1, myVideos().size());
    }
}
